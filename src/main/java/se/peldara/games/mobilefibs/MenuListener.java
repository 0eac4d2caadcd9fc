/*
 * Callback that receives the label of the menu item a user picked.
 */
package se.peldara.games.mobilefibs;

interface MenuListener {
	public void onMenuSelected(String selected);
}
