public final class Tracker {
   public int posX;
   public int posY;
   public int[] holeStrokes = new int[9];
   public int total = 0;
   public int strokes = 1;
   public boolean finished;
   int ballState;
   long ballTime;
   String name;

   public final void setName(String name) {
      this.name = name;
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.finished = false;
   }

   /**
    * With removeStroke, one stroke is taken off before they are stored; there is no lower bound.
    * hole must be 0 to 8.
    */
   public final void recordHole(int hole, int par, boolean removeStroke) {
      if (removeStroke) {
         --this.strokes;
      }

      this.holeStrokes[hole] = this.strokes;
      this.total += this.strokes - par;
   }
}
