// Stand-in for the show-case library (me.toptas.fancyshowcase), which no registry serves:
// the shapes the app asks for.
package me.toptas.fancyshowcase;

public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
