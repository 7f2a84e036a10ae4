/*
 * Callbacks Widget.onKeyPressed invokes for select, cancel and menu keys.
 */
package quickgame.client.gui;

public interface WidgetListener {
   void onMenu(Widget widget);

   void onSelect(Widget widget);

   void onCancel(Widget widget);
}
