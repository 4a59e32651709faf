/** Scroll state of a result list: first visible line, lines shown and lines in all. */
final class ScrollBar {
    int first;
    int shown;
    int total;
}
