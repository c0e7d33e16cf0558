package core.lib.signal

/** Base of the model objects that carry signals. */
abstract class BaseObject
