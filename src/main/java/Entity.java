/*
 * Constants that every Actor reaches through the interface it implements.
 */
public interface Entity {
    /**
     * Health thresholds in descending order, walked by the kind-21 opponent's index
     * (GameScreen.cooldown in Actor.think): each one fires once, when health, which starts at 900,
     * drops to it or below.
     */
    int[] healthThresholds = { 600, 300 };
}
