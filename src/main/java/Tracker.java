public final class Tracker {
   public int posX;
   public int posY;
   public int[] slots = new int[9];
   public int total = 0;
   public int multiplier = 1;
   public boolean pending;
   int count;
   long timestamp;
   String label;

   public final void setLabel(String label) {
      this.label = label;
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.pending = false;
   }

   /**
    * The multiplier is lowered before it is stored and has no lower bound. index must be 0 to 8.
    */
   public final void recordStep(int index, int subtract, boolean decreaseMultiplier) {
      if (decreaseMultiplier) {
         --this.multiplier;
      }

      this.slots[index] = this.multiplier;
      this.total += this.multiplier - subtract;
   }
}
