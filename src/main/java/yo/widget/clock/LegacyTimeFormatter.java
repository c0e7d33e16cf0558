package yo.widget.clock;

/** Below API 17 the clock's time is formatted in code (ClockSmallWidget); nothing is kept here. */
class LegacyTimeFormatter {
}
