/*
 * The widget layout ids MusicWidgetBaseProvider inflates, from the generated R.
 */
package resources;

import com.lorvoto.music.R;

public final class WidgetLayoutIds {
    public static final int widget_layout = R.layout.widget_layout;
    public static final int widget_layout_transparent = R.layout.widget_layout_transparent;
    public static final int widget_layout_theme = R.layout.widget_layout_theme;

    private WidgetLayoutIds() {
    }
}
