/*
 * Plays frame animations from a sprite sheet laid out as a grid of equal frames. setFrameData
 * packs each sequence's delay, first frame and last frame into one int. The current frame,
 * sequence, running flag and loop flag are packed into state. setSequence selects and starts a
 * sequence, advance moves the frame on by elapsed wall-clock time, and draw clips to one frame and
 * places the whole sheet, mirrored or not, so that frame shows at the given point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Animation {
   int state;
   int frameSize;
   long lastFrameTime;
   private int[] frameDelays;
   private int anchorOffset;
   private boolean clearOnEnd;
   private boolean mirrored;

   public Animation(int anchorX, int anchorY, int frameWidth, int frameHeight, int frameCount, boolean mirrored) {
      // Anchor and frame size each keep two sixteen-bit values, x or width high and y or height
      // low; draw unpacks them.
      this.anchorOffset = anchorX << 16 | anchorY;
      this.frameDelays = new int[frameCount];
      this.frameSize = frameWidth << 16 | frameHeight;
      this.mirrored = mirrored;
   }

   public final void setFrameData(int frameIndex, int startFrame, int frameCount, int animationDelay) {
      // The layout is delay << 16 | start frame << 8 | last frame. The delay keeps sixteen bits,
      // and the last field is the inclusive final frame index.
      this.frameDelays[frameIndex] = (animationDelay & 65535) << 16 | ((startFrame & 255) << 8 | frameCount & 255);
   }

   public final void setState(int newState, long timestamp) {
      this.state = newState;
      this.lastFrameTime = timestamp;
   }

   public final int getFrameIndex() {
      return this.state >> 8 & 255;
   }

   public final int getSequence() {
      return (this.state & 252) >> 2;
   }

   public final int getDirection() {
      return (this.state & 2) >> 1;
   }

   // State layout: frame << 8 | sequence << 2 | running << 1 | loop
   public final int setSequence(int newSequence, int newDirection, int loopFlag, boolean clearOnEnd) {
      int currentSequence;
      // Asking for the same sequence with the same running flag changes nothing, so calling this
      // every tick does not restart the animation and just returns the current state.
      if ((currentSequence = (this.state & 252) >> 2) != newSequence || ((this.state & 2) >> 1) != newDirection) {
         int startFrame = (this.frameDelays[newSequence] >> 8) & 255;
         if (newDirection == 1) {
            // The timer restarts only when the sequence starts running, so advance measures from
            // this moment.
            this.lastFrameTime = System.currentTimeMillis();
         }

         // The frame starts at the sequence's first frame. loopFlag lands in bit 0, which advance
         // tests to decide whether to wrap.
         this.state = startFrame << 8 | newSequence << 2 | newDirection << 1 | loopFlag;
         this.clearOnEnd = clearOnEnd;
      }

      return this.state;
   }

   public final void advance() {
      int currentSequence;
      if ((currentSequence = (this.state & 252) >> 2) < this.frameDelays.length && (this.state & 2) == 2) {
         long currentTime;
         int animationDelay;
         int frameInterval;
         int newFrame;
         if ((currentTime = System.currentTimeMillis()) - this.lastFrameTime > (animationDelay = (this.frameDelays[currentSequence] >> 16) & 65535)) {
            // Several frames may pass at once: with a 100 ms delay and 250 ms elapsed the frame
            // moves on by 2, and the leftover 50 ms is dropped because the time is reset to now.
            frameInterval = (int)((currentTime - this.lastFrameTime) / animationDelay);
            this.lastFrameTime = currentTime;
            newFrame = (this.state >> 8 & 255) + frameInterval;
            // Past the last frame a looping sequence restarts at its first frame rather than
            // carrying the overshoot; a non-looping one keeps its frame, or is cleared to state 0
            // when clearOnEnd was set.
            if (newFrame > (this.frameDelays[currentSequence] & 255)) {
               if ((this.state & 1) == 1) {
                  newFrame = (this.frameDelays[currentSequence] >> 8) & 255;
               } else {
                  if (this.clearOnEnd) {
                     this.state = 0;
                  }

                  return;
               }
            }

            this.state = newFrame << 8 | this.state & 255;
         }

      }
   }

   public final void draw(Graphics graphics, Image image, int drawX, int drawY, boolean flipHorizontal) {
      if (image == null) {
         return;
      }
      int currentFrame = (this.state >> 8) & 255;
      int frameWidth = this.frameSize >> 16;
      int frameHeight = this.frameSize & 65535;
      int offset = 0;
      int imageWidth = image.getWidth();
      // Frames run left to right, then down: 32 px frames on a 128 px sheet give 4 per row, so
      // frame 5 is column 1, row 1.
      int framesPerRow = imageWidth / frameWidth;
      int frameX = currentFrame % framesPerRow;
      int frameY = currentFrame / framesPerRow;

      // A frame overlapping the left or top edge has its clip shortened by the part off screen.
      // The clip is left set when this returns.
      if (drawX > -frameWidth && drawY > -frameHeight && drawX < GolfCanvas.screenWidth && drawY < GolfCanvas.screenHeight) {
         if (drawX < 0 && drawY < 0) {
            graphics.setClip(0, 0, frameWidth + drawX, frameHeight + drawY);
         } else if (drawX < 0) {
            graphics.setClip(0, drawY, frameWidth + drawX, frameHeight);
         } else if (drawY < 0) {
            graphics.setClip(drawX, 0, frameWidth, frameHeight + drawY);
         } else {
            graphics.setClip(drawX, drawY, frameWidth, frameHeight);
         }

         int xPos;
         if (this.mirrored != flipHorizontal) {
            // On a mirrored sheet column frameX sits imageWidth - (frameX + 1) * frameWidth from
            // the left. The anchor x then shifts the picture right inside the clip, not left.
            xPos = drawX - (imageWidth - (this.anchorOffset >> 16) - (frameX + 1) * frameWidth);
         } else {
            xPos = drawX - (frameX * frameWidth + (this.anchorOffset >> 16));
         }

         int yPos = drawY - (frameY * frameHeight + (this.anchorOffset & 65535));
         // The sheet is drawn mirrored exactly when mirrored differs from flipHorizontal, which
         // matches the x offset above.
         if (flipHorizontal) {
            if (!this.mirrored) {
               graphics.drawRegion(image, 0, 0, imageWidth, image.getHeight(), Sprite.TRANS_MIRROR, xPos, yPos, Graphics.LEFT | Graphics.TOP);
            } else {
               graphics.drawImage(image, xPos, yPos, Graphics.LEFT | Graphics.TOP);
            }
         } else if (this.mirrored) {
            graphics.drawRegion(image, 0, 0, imageWidth, image.getHeight(), Sprite.TRANS_MIRROR, xPos, yPos, Graphics.LEFT | Graphics.TOP);
         } else {
            graphics.drawImage(image, xPos, yPos, Graphics.LEFT | Graphics.TOP);
         }

      }
   }
}
