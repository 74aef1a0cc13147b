/*
 * Stand-in for the browser page and its Java Plug-in. It creates the applet class named on the
 * command line and calls init() and start(), then reads lines "method arg ..." from standard
 * input, calls the applet's public method of that name and argument count, as the page's
 * JavaScript does, and prints what it returns. At the end of input the page is left: it calls
 * stop() and destroy().
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class AppletPage
{
  public static void main(String[] args) throws Exception
  {
    Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    applet.init();
    applet.start();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null)
    {
      String[] words = line.trim().split("\\s+");
      if (words[0].isEmpty()) continue;
      Method method = null;
      for (Method m : applet.getClass().getMethods())
      {
        if (m.getName().equals(words[0]) && m.getParameterCount() == words.length - 1) method = m;
      }
      if (method == null)
      {
        System.out.println("no method " + words[0] + " with " + (words.length - 1) + " arguments");
        continue;
      }
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      for (int i = 0; i < types.length; i++)
      {
        String word = words[i + 1];
        values[i] = (types[i] == int.class) ? Integer.valueOf(word)
            : (types[i] == long.class) ? (Object) Long.valueOf(word) : word;
      }
      try
      {
        Object result = method.invoke(applet, values);
        if (method.getReturnType() != void.class) System.out.println(result);
      }
      catch (Exception e)
      {
        System.out.println(e.getCause() != null ? e.getCause() : e);
      }
    }
    applet.stop();
    applet.destroy();
    // The page is left: the plug-in's JVM ends, with any thread still running.
    System.exit(0);
  }
}
