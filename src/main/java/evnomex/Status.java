/*
 * Enumerations shared by the controller: connection result codes, sleep timer actions and modes,
 * and shutdown actions.
 */
package evnomex;

public class Status
{
    public enum ResultCode
    {
        NONE, 
        STANDBY, 
        SHUTDOWN, 
        EXIT, 
        CONFIG, 
        KICKED, 
        ERROR, 
        /**
         * Set by RemoteController when a connection closes with no result code and no login
         * request.
         */
        REJECTED;
    }
    
    public enum SleepTimerAction
    {
        STOP, 
        SHUTDOWN, 
        STANDBY, 
        NONE;
    }
    
    public enum SleepTimerMode
    {
        TIME, 
        PLAYBACK, 
        NONE;
    }
    
    public enum ShutdownAction
    {
        STANDBY, 
        REBOOT, 
        SHUTDOWN;
    }
}
