/*
 * Draws a frame-rate readout in the screen's top-left corner whenever drawFps is called while
 * GameScreen.showFps is set. Each such call counts as one frame, and the static counters carry
 * over between calls.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FpsCounter {
    
    private static int fps;
    private static int frameCount;
    private static long lastSampleTime;

    static void drawFps(Graphics graphics) {
        Font f = Font.getFont(0, 1, 8);
        graphics.setClip(0, 0, 240, 320);
        if (GameScreen.showFps) {
            frameCount++;
            long now = System.currentTimeMillis();
            // The rate is recomputed only once more than 1000 ms have passed; for example, 30
            // frames over 1200 ms gives 30*10000/1200 = 250.
            if (now - lastSampleTime > 1000L) {
                // frames per second, scaled by ten
                fps = (frameCount * 10000) / (int)(now - lastSampleTime);
                lastSampleTime = now;
                frameCount = 0;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 30, 18);
            graphics.setFont(f);
            graphics.setColor(16744192);
            graphics.drawString(String.valueOf(fps), 1, 0, 20);
        }
    }
}
