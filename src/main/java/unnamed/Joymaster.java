/*
 * Ties the MIDlet lifecycle to GameEngine's state. startApp launches a GameScreen only while the
 * state is 0 and then sets 1; pause sets 2 and destroy sets 0.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class Joymaster extends MIDlet {
	
	public void startApp() 
	{
		if(GameEngine.getState() == 0)
		{
            try{
                GameEngine.runScene(new GameScreen());
            }catch(Exception ex)
            {
                
            }
            
		}
		GameEngine.setState(1);
	}
	public void pauseApp() 
	{
		GameEngine.setState(2);
	}
	public void destroyApp(boolean unconditional) 
	{
		GameEngine.setState(0);
	}
	
	public Joymaster() 
	{
		GameEngine.init(this);
	}
}
