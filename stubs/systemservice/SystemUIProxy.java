package systemservice;

/**
 * Stand-in for the smart terminal's system service (system UI), a device service that is not rebuilt
 * here: the proxy has no service behind it, so each call answers as a device that refuses it.
 */
public class SystemUIProxy extends manager.SystemUiManagerProxy implements ISystemUIOperate {
}
