/*
 * Enumerates the three kinds a history checkpoint can be tagged with.
 */
package biz.tortanix.tmstrack.ui.state

enum class CheckpointType {
    NORMAL, STOP, SIGNAL_LOST
}
