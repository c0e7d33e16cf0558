package rs.lib.mp.task

import rs.lib.mp.RsRunnable

/** A piece of work that a deferred call runs. */
abstract class RunnableTask : RsRunnable
