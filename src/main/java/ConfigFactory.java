/**
 * Builds the GameConfig from the values GameCanvas passes: the A pair, the B pair, and the menu
 * type as a decimal string (1 or 2).
 */
final class ConfigFactory {
    static GameConfig create(String labelA, String descA, String labelB, String descB, String menuType) {
        return new GameConfig(labelA, descA, labelB, descB, Integer.parseInt(menuType));
    }
}
