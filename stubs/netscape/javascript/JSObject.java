/*
 * Stand-in for the Java Plug-in's netscape.javascript.JSObject, the window of the page that
 * loads the applet. It has only what the applet calls; call and eval print the JavaScript call
 * that the page would receive, one line each.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
  public static JSObject getWindow(Applet applet)
  {
    return new JSObject();
  }

  public Object call(String methodName, Object... args)
  {
    System.out.println(methodName);
    return null;
  }

  public Object eval(String s)
  {
    System.out.println(s);
    return null;
  }
}
