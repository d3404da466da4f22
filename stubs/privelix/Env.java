package privelix;

/*
 * Stand-in for the optimizer library's environment (not the real library): it records the licence
 * settings it is given and checks none (the stand-in needs no licence), and names its version.
 */
public class Env {
  public static final String VERSION = "1.0.0";
  public static int[] licenseCode;
  public static String licensePath;
  public static boolean licenseWait;
}
