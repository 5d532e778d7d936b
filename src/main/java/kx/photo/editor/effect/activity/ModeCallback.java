package kx.photo.editor.effect.activity;

/**
 * When loaded a new image, will call this method to indicate
 * has same edited resource or not. If has, hides the hint TextView;
 * if not, shows the hint TextView.
 *
 */
public interface ModeCallback {
  /**
   * Called to indicate that is loaded an edited resource.
   * @param hasRes <code>true</code> If it loaded an edited resource;
   *            <code>false</code> If it did not.
   */
  void onLoadEditedRes(final boolean hasRes);
}
