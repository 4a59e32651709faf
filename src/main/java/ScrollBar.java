/** The scroll bar of a result list, held in Helper.display. */
final class ScrollBar {
}
