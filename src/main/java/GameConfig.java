/**
 * The purchase settings GameCanvas reads once in its constructor: the two pairs of texts it hands
 * to runDialog, the menu type that picks the purchase texts and counters, and the service number
 * that ServiceInfoScreen draws as a line of every purchase text.
 */
final class GameConfig {
    private final String labelA;
    private final String descA;
    private final String labelB;
    private final String descB;
    private final int menuType;

    GameConfig(String labelA, String descA, String labelB, String descB, int menuType) {
        this.labelA = labelA;
        this.descA = descA;
        this.labelB = labelB;
        this.descB = descB;
        this.menuType = menuType;
    }

    final String getLabelA() {
        return labelA;
    }

    final String getDescA() {
        return descA;
    }

    final String getLabelB() {
        return labelB;
    }

    final String getDescB() {
        return descB;
    }

    final int getMenuType() {
        return menuType;
    }

    // The A pair names the service; a missing part is left out of the line.
    final String getServiceNumber() {
        return (labelA == null ? "" : labelA) + (descA == null ? "" : descA);
    }
}
