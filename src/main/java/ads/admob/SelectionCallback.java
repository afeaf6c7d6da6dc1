package ads.admob;

/**
 * Callback invoked when a step is selected.
 */
public interface SelectionCallback {
	/**
	 * Called with the step that was chosen.
	 */
	public void onSelect(TitledStep step);
}
