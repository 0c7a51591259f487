package com.dalmeno.os.bridge

/** A purchase event for an observer; the bridge hands events to native code as JSON instead. */
class Event
