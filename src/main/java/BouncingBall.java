/*
 * Models one ball that starts at the screen middle, offset by a random amount, with random speeds
 * and one of five fixed colors, then bounces off the screen edges each time move is called.
 */
import javax.microedition.lcdui.Graphics;

public class BouncingBall {
   public int   posX;
   public int   posY;
   public int   velX;
   public int   velY;
   public int   size;
   public int   width;
   public int   height;
   public int   color;

   public BouncingBall(HighScoreScreen screen, int width, int height, int size) {
      this.width = width;
      this.height = height;
      this.size = size;
      this.posX = GameModel.nextRandom(width / 3) + (width >> 1);
      this.posY = GameModel.nextRandom(height / 3) + (height >> 1);
      this.velX = GameModel.nextRandom(5) + 3;
      this.velY = GameModel.nextRandom(6) + 2;

      switch(GameModel.nextRandom(5)) {
      case 0:
         this.color = 255;
         break;
      case 1:
         this.color = 16711680;
         break;
      case 2:
         this.color = 65280;
         break;
      case 3:
         this.color = 16776960;
         break;
      case 4:
         this.color = 16744448;
      }

   }

   public final void move() {
      this.posX += this.velX;
      this.posY += this.velY;
      // Velocity flips once an edge is reached or passed; the position is not clamped, so a ball
      // can overshoot by up to one step before it turns back.
      if(this.posX <= 0 || this.posX + this.size >= this.width) {
         this.velX = -this.velX;
      }

      if(this.posY <= 0 || this.posY + this.size >= this.height) {
         this.velY = -this.velY;
      }

   }

   public final void draw(Graphics graphics) {
      // Clips to the ball's square so the fill stays inside it, then restores a full-screen clip
      // so later drawing is not cut off.
      graphics.setClip(this.posX, this.posY, this.size, this.size);
      graphics.setColor(this.color);
      graphics.fillArc(this.posX, this.posY, this.size, this.size, 0, 360);
      graphics.setClip(0, 0, this.width, this.height);
   }
}
