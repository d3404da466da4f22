package privelix.fusion;

/** Hands solver parameters to the model's task, which parses each value to the parameter's type. */
public class Parameters {
  /**
   * Numbers are passed as text, and the task parses them by parameter type.
   */
  public static void setParameter(Model m, String name, double value) { set(m, name, String.valueOf(value)); }
  public static void setParameter(Model m, String name, int value)    { set(m, name, String.valueOf(value)); }
  public static void setParameter(Model m, String name, String value) { set(m, name, value); }

  private static void set(Model m, String name, String value) {
    try { m.task_get().putparam(name, value); }
    catch (IllegalArgumentException e) {
      // A rejected name or value is rethrown as an unchecked ParameterError carrying the task's
      // message.
      throw new ParameterError("Cannot set solver parameter '" + name + "' to '" + value + "': " + e.getMessage());
    }
  }
}
