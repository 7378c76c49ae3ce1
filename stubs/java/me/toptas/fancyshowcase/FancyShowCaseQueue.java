// Stand-in for the show-case library (me.toptas.fancyshowcase), which no registry serves: shows its
// views one after another, each when the one before is dismissed.
package me.toptas.fancyshowcase;

import java.util.LinkedList;
import java.util.Queue;

public class FancyShowCaseQueue {

    private final Queue<FancyShowCaseView> views = new LinkedList<>();

    public FancyShowCaseQueue add(FancyShowCaseView view) {
        views.add(view);
        return this;
    }

    public void show() {
        final FancyShowCaseView next = views.poll();
        if (next == null) {
            return;
        }
        next.setOnDismiss(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
        next.show();
    }
}
