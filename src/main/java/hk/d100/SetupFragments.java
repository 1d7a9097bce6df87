/*
 * The setup screens, listed as enum constants.
 */
package hk.d100;

public enum SetupFragments {
	PLAYER,
	SCHEDULE,
	ABOUT,
	SETTINGS,
	LATESTNEWS;
}
