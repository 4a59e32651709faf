/** A piece of the board game; a result row keeps it by its index in the game. */
final class Entity {
    int index;
    int owner;
}
