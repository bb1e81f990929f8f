package evnomex;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewGroup;

/**
 * TargetApi only silences lint about API 14 calls; it does not stop this class from running on
 * older devices.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class TransitionAdapter extends BaseTransition implements VisibilityHandler {

    public TransitionAdapter(TransitionHost item) {
    	init(item, new VisibilityAnimator());
    }
    
    public TransitionAdapter(TransitionHost item, int mode) {
    	init(item, new VisibilityAnimator(mode));
    }

	/**
	 * Each override casts transition back to VisibilityAnimator, which both constructors pass to
	 * init. Any other type there throws ClassCastException.
	 */
	@Override
	public boolean isVisible(TransitionState valuesMap) {
		return ((VisibilityAnimator)transition).isVisible(valuesMap);
	}

	@Override
	public Animator onAppear(ViewGroup sceneRoot,
			TransitionState startValues, int startVisibility, TransitionState endValues,
			int endVisibility) {
		return ((VisibilityAnimator)transition).onAppear(sceneRoot, startValues, startVisibility, endValues, endVisibility);
	}

	@Override
	public Animator onDisappear(ViewGroup sceneRoot,
			TransitionState startValues, int startVisibility, TransitionState endValues,
			int endVisibility) {
		return ((VisibilityAnimator)transition).onDisappear(sceneRoot, startValues, startVisibility, startValues, startVisibility);
	}

}
