package app.base

/** One method of the channel that the Dart side calls: a JsonLogic or a CallbackLogic. */
interface NativeLogic
