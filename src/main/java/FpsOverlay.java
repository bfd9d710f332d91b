/*
 * Draws a frame-rate counter in the top-left corner while GameScreen.showFps is set. Static fields
 * keep the frame count and last sample time between calls, so it should run once per frame.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FpsOverlay
{
    private static int fps;
    private static int frameCount;
    private static long lastSampleTime;

    static void drawFps(Graphics graphics)
    {
        Font drawFont = Font.getFont(0, 1, 8);
        // Resets the clip so the counter is drawn no matter what clip earlier drawing left.
        graphics.setClip(0, 0, 240, 300);
        if (GameScreen.showFps)
        {
            frameCount++;
            long now = System.currentTimeMillis();
            long elapsed = now - lastSampleTime;
            // Waiting for more than a second keeps the divisor above zero; for example, 45 frames
            // over 1500 ms gives 300.
            if (elapsed > 1000L)
            {
                // frame rate in tenths of a frame per second
                fps = frameCount * 10000 / (int)elapsed;
                lastSampleTime = now;
                frameCount = 0;
            }
            graphics.setColor(0);
            // The black box hides the previous value before the new one is drawn.
            graphics.fillRect(0, 0, 30, 18);
            graphics.setFont(drawFont);
            graphics.setColor(16744192);
            graphics.drawString(String.valueOf(fps), 1, 0, 20);
        }
    }
}
