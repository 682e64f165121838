/*
 * Scores the tiles of one column of a block matrix, chooses which row to give up, and keeps the
 * shared GameScreen point counter. findBestSlot sorts the column's values and marks runs,
 * triplets, pairs and near-pairs with weights 0 to 6 in a parallel table. From how many tiles stay
 * weak it sets flags in groupFlags, then returns the row of a lowest-weight tile. When
 * groupFlags[group][3] is set, it steers toward tiles that other flagged groups hold. addTile
 * fills groupTiles and groupSizes with those held tiles, while copyState and clearFlag write
 * groupFlags from outside.
 */
package unnamed;

public final class TileGrouper
{
    //To store information about all the four groups
    public int[][] groupFlags = new int[][]{{0,0,0,0,0,0},{1,0,0,0,0,0},{2,0,0,0,0,0},{3,0,0,0,0,0}};
    
    //Stores which tiles are in each group.
    public int[][] groupTiles = new int[4][25];
    
    
    //This array tells you how tiles are grouped, so in group one there are groupSizes[1] elements present 
    //and they can be accessed like groupTiles[1][0] to groupTiles[1][groupSizes[1]-1]
    public int[] groupSizes = new int[4];
    
    //To store the points so that when the animation of showing number of points to be added is to be shown when
    //combination is formed
    public int lastPoints=0;
    
    
    public static void decrementCounter()
    {
        // Takes one point but never from an empty or negative total. It lowers threshold when the
        // new total falls below it, never under 0. E.g. points 5 with threshold 5 become 4 and 4,
        // while points 5 with threshold 3 become 4 and 3.
        if(GameScreen.points<=0)return;
        if(GameScreen.points-1<GameScreen.threshold){
             GameScreen.threshold--;
             if(GameScreen.threshold<0)GameScreen.threshold=0;
        }
        GameScreen.points--;
    }
    
    public final void addPoints(int amount, int bonus){
    // E.g. amount 3 with bonus 2 gives 3*12 = 36, which is kept in lastPoints and added to the
    // total.
    lastPoints=amount*(10+bonus);
    GameScreen.points+=amount*(10+bonus);
    }
    
    //Find out if the counter has run out.
    public static boolean isExhausted()
    {
        // A negative total also counts as exhausted.
        return GameScreen.points<=0;
    }
    
    public final void clearFlag(int group)
    {
    
        // Resets only column 1; the other columns keep their values.
        groupFlags[group][1] = 0;
    
    }
    
    //Groups the tiles of a column into sets and picks the row of the tile that fits worst.
        public final int findBestSlot(int neededGroup,int[][] blockMatrix,int[] blockLowest){
        // The column is read from row blockLowest[neededGroup] through row 16, so length is the
        // tile count; e.g. a lowest row of 3 gives 14 tiles.
        int length = 17-blockLowest[neededGroup];
        int[] sortingTable = new int[length];
        int[] values = new int[length];
        int[] trialTable = new int[length];
        int[] trialValues = new int[length];
        int[] copiedValues = new int[length];
        int i = 0;
        int bestpart = 0;
        int score = 0;
        for(i=blockLowest[neededGroup];i<=16;i++)
            {                
                values[i-blockLowest[neededGroup]] = blockMatrix[i][neededGroup];                
            }
           
        // sortRange sorts in place and returns the same array, so order and values are one array.
        // Ascending order puts equal values side by side, which the mark methods rely on when they
        // scan index..index+count for copies.
        int [] order = sortRange(values,0,values.length-1);


        // trialValues and copiedValues keep the sorted column so that each strategy below starts
        // from the same order.
        for(i=blockLowest[neededGroup];i<=16;i++)
            {                
                trialValues[i-blockLowest[neededGroup]] = order[i-blockLowest[neededGroup]];                
            }

        for(i=blockLowest[neededGroup];i<=16;i++)
            {                
                copiedValues[i-blockLowest[neededGroup]] = order[i-blockLowest[neededGroup]];                
            }
        //Four orders of marking runs and triplets are tried; the highest scoring one is used.
        markRuns(order, sortingTable);
        // Strategy 0 marks runs before triplets, and its score is the sum of the weights. E.g.
        // sorted 2,2,2,3,4 scores 4+4+4 for the run 2,3,4 plus 3+3 for the leftover pair, 18,
        // while triplets first gives 5+5+5 with no run left, 15.
        markTriplets(order, sortingTable);
        for(i = 0; i < length; i++)
        {
            score += sortingTable[i];
        }
        int bestscore = score;
        markTriplets(trialValues, trialTable);
        markRuns(trialValues, trialTable);
        score = 0;
        for(i = 0; i < length; i++)
        {
            score += trialTable[i];
        }
        // A later strategy wins only with a strictly higher score, so ties keep the earlier one.
        if(score > bestscore){
            bestpart = 1;
            bestscore = score;
        } 
        // Each strategy needs a fresh all-zero table, since the mark methods only fill entries
        // that are still 0.
        trialTable = new int[length];
        for(i=blockLowest[neededGroup];i<=16;i++)
            {                
                trialValues[i-blockLowest[neededGroup]] = copiedValues[i-blockLowest[neededGroup]];                
            }
        // Strategy 2 builds runs downward from the highest values, which can pick different copies
        // than the upward scan does.
        markReverseRuns(trialValues, trialTable);
        markTriplets(trialValues, trialTable);
        score = 0;
        for(i = 0; i < length; i++)
        {
            score += trialTable[i];
        }
        if(score > bestscore)
        {
            bestpart = 2;
            bestscore = score;
        }
        trialTable = new int[length];
        for(i=blockLowest[neededGroup];i<=16;i++)
            {                
                trialValues[i-blockLowest[neededGroup]] = copiedValues[i-blockLowest[neededGroup]];                
            }
        markTriplets(trialValues, trialTable);
        markReverseRuns(trialValues, trialTable);
        score = 0;
        for(i = 0; i < length; i++)
        {
            score += trialTable[i];
        }
        if(score > bestscore)
        {
            bestpart = 3;
        }
        // Strategy 0's table is already in sortingTable; any other winner is replayed on a fresh
        // table, so that pairs and mixed marks are added on top of the winning result.
        if(bestpart != 0)
        {
            sortingTable = new int[length];
            for(i=blockLowest[neededGroup];i<=16;i++)
                {                
                    order[i-blockLowest[neededGroup]] = copiedValues[i-blockLowest[neededGroup]];                
                }
            if(bestpart ==1)
            {
                markTriplets(order,sortingTable);
                markRuns(order,sortingTable);
            }else if(bestpart ==2)
            {
                markReverseRuns(order,sortingTable);
                markTriplets(order,sortingTable);
            }else if(bestpart == 3)
            {
                markTriplets(order,sortingTable);
                markReverseRuns(order,sortingTable);
            }
        }
        // Pairs and near-pairs fill only tiles that runs and triplets left at 0.
        markPairs(order, sortingTable);
        markMixed(order, sortingTable);
        // totals[w] counts the tiles of each weight 0 to 6; totals[0] through totals[3] together
        // count the tiles that are in no run or triplet.
        int[] totals = new int[7];
        for(i=0; i < length; i++)
        {
            totals[sortingTable[i]]+=1;
        }
        // Flags are only set here and never cleared; clearFlag resets column 1. E.g. 5 loose tiles
        // weighted 3,3,2,2,0 give totals[3]=2 and totals[2]=2, which sets column 1.
        if(totals[0] + totals[1] + totals[2] + totals[3] <= 8)
        {
        if(totals[0] + totals[1] + totals[2] + totals[3] == 2)
        {
            groupFlags[neededGroup][1] = 1;
        }else if(totals[0] + totals[1] + totals[2] + totals[3] == 5)
        {
            if(totals[3] == 4){            
                groupFlags[neededGroup][1] = 1;          
            }else if(totals[3] == 2 && totals[2] >= 2)
            {
                groupFlags[neededGroup][1] = 1;
            }else if(totals[3] == 2 && totals[1] >= 2)
            {
                groupFlags[neededGroup][1] = 1;
            }else if (totals[3] == 2 || totals[1] + totals[2] >= 2)
            {                
                groupFlags[neededGroup][2] = 1;
            }
        }else if(totals[0] + totals[1] + totals[2] + totals[3] == 8)
        {
            // With 8 loose tiles only column 2 can be set.
            if(totals[3] == 6)
            {
                groupFlags[neededGroup][2] = 1;
            }else if(totals[3] == 4 && totals[2] >= 2)
            {
                groupFlags[neededGroup][2] = 1;
            }else if(totals[3] == 4 && totals[1] >= 2)
            {
                groupFlags[neededGroup][2] = 1;
            }else if(totals[3] == 2)
            {
                if(totals[2] + totals[1] >= 4)
                {
                    groupFlags[neededGroup][2] = 1;
                }
            }
        }
        }
        
        // sortByWeight reorders order and sortingTable together into descending weight, so the
        // last entry is a tile with the lowest weight.
        int[] sortedTiles = sortByWeight(order,sortingTable);
        int lastIndex = length - 1;
        
        boolean allowed = true;
        
        // The sorted values all come from rows blockLowest[neededGroup] to 16, so the search over
        // that range finds the first row holding the weakest value.
        int firstslot = findInColumn(neededGroup, sortedTiles[lastIndex], blockLowest[neededGroup], 16, blockMatrix);
        // Column 3 of groupFlags turns on the check against other groups; with it off, the weakest
        // tile's row is returned directly.
        if(groupFlags[neededGroup][3] == 1)
        {
            //check for any other flagged groups.
            for(i = 0; i <= 3; i++)
            {
                if(i != neededGroup && groupFlags[i][1] == 1)
                {
                    allowed = false;
                    break;
                }
            }
        }
        if(allowed)
        { 
            return firstslot;
        }else{
            // heldByOthers is indexed by tile value, so values must lie in 0 to 36. conflicts
            // counts every held entry, duplicates included, so othersTiles can keep unused slots
            // and othersCount is the real count.
            int[] heldByOthers = new int[37];
            int conflicts = 0;
            for(i = 0; i <= 3; i++)
            {
                if(i != neededGroup && groupFlags[i][1] == 1)
                {
                    for(int g = 0; g < groupSizes[i]; g++)
                    {
                        heldByOthers[groupTiles[i][g]] = 1;
                        conflicts++;
                    }
                }
            }
            int[] othersTiles = new int[conflicts];
            int othersCount = 0;
            for(i = 0; i < 37; i++)
            {
                if(heldByOthers[i] == 1)
                {
                    othersTiles[othersCount] = i;
                    othersCount++;
                }
            }
            // If the weakest tile is itself held by another flagged group, the else branch returns
            // that same row.
            boolean notHeldByOthers = true;
            for(i = 0; i < othersCount; i++)
            {
                if(othersTiles[i] == blockMatrix[firstslot][neededGroup])
                {
                    notHeldByOthers = false;
                    break;
                }
            }
            if(notHeldByOthers)
            {
                                
                boolean found = false;
                // Walks from the weakest tile toward the strongest. found is set only just before
                // a return, so it needs no reset; with no match, control falls through to return
                // firstslot.
                for(i = sortedTiles.length - 1;i >= 0; i--)
                {
                    
                    for(int s = 0; s < othersCount; s++)
                    {
                        if(othersTiles[s] == sortedTiles[i]){
                            found = true;
                            break;
                        }
                    }
                    //Take the weakest tile that one of the other flagged groups holds.
                    if(found)
                    {
                        return findInColumn(neededGroup, sortedTiles[i], blockLowest[neededGroup], 16, blockMatrix);
                    }


                }

            }else{
            return findInColumn(neededGroup, sortedTiles[lastIndex], blockLowest[neededGroup], 16, blockMatrix);
            }
            
        }
        

        return firstslot;

    }
     
    /**
     * Assumes sorted input. Three equal unmarked entries get 6 when the value is 30 or more and 5
     * otherwise; failing that, two equal unmarked entries get 3. E.g. 7,7,7,7 becomes 5,5,5,0,
     * since the fourth copy has no partner left.
     */
    private static int[] markTriplets(int[] treatedBlock,int[] sortingTable)
    {
        for(int i = 0; i < treatedBlock.length; i++){
            if(i + 2 <= treatedBlock.length - 1&& sortingTable[i] == 0 && sortingTable[i + 1] == 0 && sortingTable[i + 2] == 0 && treatedBlock[i] == treatedBlock[i + 1]  && treatedBlock[i] == treatedBlock[i + 2] && treatedBlock[i] >= 30){
                    
                    sortingTable[i] = 6;
                    sortingTable[i+1] = 6;
                    sortingTable[i+2] = 6;
            }else if(i + 2 <= treatedBlock.length - 1 && sortingTable[i] == 0 && sortingTable[i + 1] == 0 && sortingTable[i + 2] == 0 && treatedBlock[i] == treatedBlock[i + 1] && treatedBlock[i] == treatedBlock[i + 2]){
		    sortingTable[i] = 5;
                    sortingTable[i+1] = 5;
                    sortingTable[i+2] = 5;
            }else if(i + 1 <= treatedBlock.length - 1 && sortingTable[i] == 0 && sortingTable[i+1] == 0 && treatedBlock[i] == treatedBlock[i+1])
            {	    
                    sortingTable[i] = 3;
                    sortingTable[i+1] = 3;
            }
        }
        return sortingTable;
    }
    
    /**
     * Returns the first index in start..end inclusive holding searched, or -1.
     */
    private static int indexOf(int[] array,int searched,int start,int end){
        int c = start;
        while(c <= end){           
            if(array[c] == searched)
                return c;
            c++;
        }        
        return -1; 
    }  
     public static int countValue(int[] array,int searched,int start,int end)
        {
            int count = 0;
            int c = start;
            while(c <= end){           
                if(array[c] == searched)
                {       
                    count++;
                }
                c++;
            }  
            
        return count;     
        }
      /**
       * Scans downward from start to end inclusive, so start must be the higher index; it returns
       * the highest matching index, or -1.
       */
      private static int lastIndexOf(int[] array,int searched,int start,int end){
        int c = start;
        while(c >= end){           
            if(array[c] == searched)
                return c;
            c--;
        }        
        return -1; 
    }   
    private int[] markRuns(int[] treatedBlock,int[] sortingTable)
    {
        for(int i = 0; i < treatedBlock.length - 2; i++){
            if(sortingTable[i] == 0 && treatedBlock[i] < 30 ){
                int midFound = 0;
                int thirdFound = 0;
                int midCount = 0;
                int midIndex = 0;
                int thirdCount = 0;
                int thirdIndex = 0;
                midCount = countValue(treatedBlock, treatedBlock[i] + 1, i, treatedBlock.length - 2);
                thirdCount = countValue(treatedBlock, treatedBlock[i] + 2, i, treatedBlock.length - 1);

                if(midCount < 1 || thirdCount < 1)
                { 
                }else{
                midIndex = indexOf(treatedBlock, treatedBlock[i] + 1, i, treatedBlock.length - 2);   
                thirdIndex = indexOf(treatedBlock, treatedBlock[i] + 2, i, treatedBlock.length - 1);
                    
                    for(int x = midIndex; x < midIndex + midCount; x++)
                    {
                        if(sortingTable[x] == 0)              
                        {
			    midIndex = x;
				
                            midFound = 1;
                            break;
                        }
                    }

                    for(int x = thirdIndex; x < thirdIndex + thirdCount; x++)
                    {
                        if(sortingTable[x] == 0)              
                        {
			    thirdIndex = x;
                            thirdFound = 1;
                            break;
                        }
                    }
                    if(midFound == 1 && thirdFound == 1)
                    {
                        sortingTable[i] = 4;
                        sortingTable[midIndex] = 4;
                        sortingTable[thirdIndex] = 4;
                    }
                }
            }
        }
        return sortingTable;
    }
    
    private int[] markReverseRuns(int[] treatedBlock,int[] sortingTable)
    {
        for(int i = treatedBlock.length - 1; i > 1; i--){
            if(sortingTable[i] == 0 && treatedBlock[i] < 30 ){
                int midFound = 0;
                int thirdFound = 0;
                int midCount = 0;
                int midIndex = 0;
                int thirdCount = 0;
                int thirdIndex = 0;
                midCount = countValueReverse(treatedBlock, treatedBlock[i] - 1, i - 1, 1);
                thirdCount = countValueReverse(treatedBlock, treatedBlock[i] - 2, i - 2, 0);

                if(midCount < 1 || thirdCount < 1)
                { 
                }else{
                midIndex = lastIndexOf(treatedBlock, treatedBlock[i] - 1, i - 1, 1);   
                thirdIndex = lastIndexOf(treatedBlock, treatedBlock[i] - 2, i - 2, 0);
                    
                    for(int x = midIndex; x > midIndex - midCount; x--)
                    {
                        if(sortingTable[x] == 0)              
                        {
                            midIndex = x;
                            midFound = 1;
                            break;
                        }
                    }

                    for(int x = thirdIndex; x > thirdIndex - thirdCount ; x--)
                    {
                        if(sortingTable[x] == 0)              
                        {
            		    thirdIndex = x;
                            thirdFound = 1;
                            break;
                        }
                    }
                    if(midFound == 1 && thirdFound == 1)
                    {
                        sortingTable[i] = 4;
                        sortingTable[midIndex] = 4;
                        sortingTable[thirdIndex] = 4;
                    }
                }
            }
        }
        return sortingTable;
    }
    
    private int[] markPairs(int[] treatedBlock,int[] sortingTable)
    {
        int index = 0;
        int count = 0;
        int found = 0;
        for(int i = 0; i < treatedBlock.length-1; i++){
	    
            if(sortingTable[i] == 0 && treatedBlock[i] < 30 && treatedBlock[i] % 10 > 0 && treatedBlock[i] % 10 < 8)
            {
                count = countValue(treatedBlock, treatedBlock[i] + 1, i, treatedBlock.length-1);
                if(count >= 1)
                {
                    found = 0;
                    index = indexOf(treatedBlock, treatedBlock[i] + 1, i, treatedBlock.length-1);
                    for(int x = index; x < index + count; x++)
                    {
                        if(sortingTable[x] == 0)
                        {
                            found = 1;
			    index = x;
                            break;
                        }
                    }
                    if(found == 1)
                    {                   
                        sortingTable[i] = 2;
                        sortingTable[index] = 2;
                    }
                }        
                
            } 
        }
        return sortingTable;
    }
    
    private int[] markMixed(int[] treatedBlock,int[] sortingTable)
    {
    
            int count = 0;
            int index = 0;
	    int found = 0;
        for(int i = 0; i < treatedBlock.length-1; i++){
	    
            if(sortingTable[i] == 0){                
                found = 0;
                if(((treatedBlock[i] < 30 && treatedBlock[i] % 10 == 0) || treatedBlock[i] % 10 == 7))
                {
                    found = 0;
                    count = countValue(treatedBlock, treatedBlock[i] + 1, i, treatedBlock.length-1);
                    if(count >= 1)
                    {
                        index = indexOf(treatedBlock, treatedBlock[i] + 1, i, treatedBlock.length-1);
                        for(int x = index; x < index + count; x++)
                        {
                            if(sortingTable[x] == 0)
                            {
                                found = 1;
                                index = x;
                                break;
                            }
                        }
                    }else{
                        count = 0;
                        if(treatedBlock[i] % 10 == 0)
                            count = countValue(treatedBlock, treatedBlock[i] + 2, i, treatedBlock.length-1);
                        if(count >= 1)
                        {
                            index = indexOf(treatedBlock, treatedBlock[i] + 2, i, treatedBlock.length-1);
                            for(int x = index; x < index + count; x++)
                            {
                                if(sortingTable[x] == 0)
                                {
				    index = x;
                                    found = 1;
                                    break;
                                }
                            }
                        }    
                    }
                   
                }else if((treatedBlock[i] < 30 && treatedBlock[i] % 10 < 7)){
                    found = 0;
                    count = 0;
                    count = countValue(treatedBlock, treatedBlock[i] + 2, i, treatedBlock.length-1);
                    if(count >= 1)
                    {
                        index = indexOf(treatedBlock, treatedBlock[i] + 2, i, treatedBlock.length-1);
                        for(int x = index; x < index + count; x++)
                        {   
                            if(sortingTable[x] == 0)
                            {
                                found = 1;
				index = x;
                                break;
                            }
                        }
                    }    
                } 
                if(found == 1)
                {
                    sortingTable[i] = 1;
                    sortingTable[index] = 1;
                }
                
                
            } 
        }
        return sortingTable;
    }
    
    private static int[] sortRange(int[] values,int start,int end){
        // Exchange sort of values[start..end] into ascending order, in place.
        int i,j,k;    
        for(i=start;i<end;i++){
            for(j=i+1;j<end+1;j++){
                if(values[i]>values[j]){
                    k=values[i];
                    values[i]=values[j];
                    values[j]=k;
                }
            }
        }
        return values;
    }
    
    private static int[] sortByWeight(int[] values,int[] weights){
        // Swaps values in step with weights so each value keeps its weight; both arrays are
        // changed in place.
        int i,j,k;    
        for(i=values.length - 2;i>=0;i--){
            for(j=values.length-1;j>=i+1;j--){
                if(weights[i]<weights[j]){
                    //Weights
                    k=weights[i];
                    weights[i]=weights[j];
                    weights[j]=k;
                    
                    //Values
                    k=values[i];
                    values[i]=values[j];
                    values[j]=k;
                }
            }
        }
        return values;
    }
    
      private static int countValueReverse(int[] array,int searched,int start,int end)
        {
            int count = 0;
            int c = start;            
            while(c >= end){           
                if(array[c] == searched)
                {
                    count++;
                }
                c--;
            }  
        return count;     
        }
    
    private static int findInColumn(int column,int value,int start,int end,int[][] matrix){
        // Returns the first row in start..end whose entry in the given column equals value, or -1.
        int c = start;
        while(c <= end){           
            if(matrix[c][column] == value)
                return c;
            c++;
        }        
        return -1; 
    }
    
    //Add tiles to state
    public final void addTile (int group, int tile)
    {
        // groupSizes[group] is the next free slot, so each group holds at most 25 tiles and a 26th
        // add throws ArrayIndexOutOfBoundsException.
        groupTiles[group][groupSizes[group]] = tile;
        groupSizes[group]++;
    }
    
    public final void copyState (int[][] flags)
    {
        // Copies the 4 by 6 values one by one, so flags must be at least that size, and later
        // changes to flags do not reach groupFlags.
        for (int row=0;row<=3;row++){
            for(int col=0;col<=5;col++){
                groupFlags[row][col]=flags[row][col];
            }
        }
    }
    
}
