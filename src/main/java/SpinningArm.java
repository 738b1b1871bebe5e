/**
 * Each update call places a point on an ellipse around centerX, centerY (radius + 10 across,
 * radius down) and an arm vector of length armLength, writing them into offsetX, offsetY, width
 * and height; the >> 11 shifts undo the 2048 scale, and angle steps by 10 and wraps at 360, so 36
 * calls make one cycle.
 */
public class SpinningArm extends ViewState {
   public int        angle;
   public GameModel gameModel;
   public int        centerX;
   public int        centerY;
   public int        radius;
   public int        armLength;

   public SpinningArm(int centerX, int centerY, int radius, GameModel gameModel) {
      this.angle = 0;
      this.gameModel = gameModel;
      this.centerX = centerX;
      this.centerY = centerY;
      this.radius = radius;
      this.armLength = 120;
   }

   public final void update() {
      int sin = GameModel.sine(this.angle * 10);
      int cos = GameModel.cosine(this.angle * 10);
      // sine and cosine are fixed-point values scaled by 2048
     this.offsetX = this.centerX + ((this.radius + 10) * sin >> 11);
     this.offsetY = this.centerY + (this.radius * cos >> 11);
     this.width = this.armLength * sin >> 11;
     this.height = this.armLength * cos >> 11;
      this.angle += 10;
      this.angle %= 360;
   }
}
