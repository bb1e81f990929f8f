package evnomex;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.transition.Fade;
import android.view.ViewGroup;

/**
 * android.transition.Fade exists only from API 19.
 */
@TargetApi(19)
class FadeTransition extends TransitionWrapper implements VisibilityHandler {
    public FadeTransition(TransitionHost player) {
        init(player, new Fade());
    }

    public FadeTransition(TransitionHost player, int fadingMode) {
        init(player, new Fade(fadingMode));
    }

    @Override
    public boolean isVisible(TransitionData view) {
        // Both constructors hand init a Fade, so this cast holds. Arguments are converted with
        // toPlatformValues before the platform call.
        return ((Fade) transition).isVisible(toPlatformValues(view));
    }

    @Override
    public Animator onAppear(ViewGroup sceneRoot, TransitionData startView, int startVisibility, TransitionData endView, int endVisibility) {
        return ((Fade) transition).onAppear(sceneRoot, toPlatformValues(startView), startVisibility, toPlatformValues(endView), endVisibility);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, TransitionData startView, int startVisibility, TransitionData endView, int endVisibility) {
        return ((Fade) transition).onDisappear(sceneRoot, toPlatformValues(startView), startVisibility, toPlatformValues(endView), endVisibility);
    }
}
