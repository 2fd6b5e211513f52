/**
 * Held by GameCanvas as its support object; the game calls no member of it.
 */
final class GameSupport {
}
