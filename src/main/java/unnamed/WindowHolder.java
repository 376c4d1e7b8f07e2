/*
 * Keeps one Android Window, fixed at construction, on top of HolderBase.
 */
package unnamed;

import android.view.Window;

public class WindowHolder extends HolderBase {
      public final Window window;


      public WindowHolder(Window window) {
          super();
          this.window = window;
      }
}
