package edu.pitt.cordova;

import java.util.List;

/**
 * Listener for the chooser
 * 
 */
public interface ChooserListener {
	/**
	 * Show a dialog with the selections
	 * @param selections
	 */
	void presentDialog(List<String> selections);
	
	/**
	 * Initialize the chooser
	 * @param chooser
	 */
	void initialize(Chooser chooser);
}
