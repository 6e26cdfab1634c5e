package app.livetv.guide

/** Whether schedules list the live channels too, as the startup check answers (sch_incl_live). */
object ScheduleFragment {
    /**
     * Defaults to true, so live channels are listed until the check says otherwise.
     */
    var includeLive = true
}
