/*
 * Lists six states: initializing, ready, monitoring, recording, error, stopped.
 */
package talking.crazy.le;

public enum State
{
  INITIALIZING, READY, MONITORING, RECORDING, ERROR, STOPPED;
}
