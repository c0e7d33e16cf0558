/*
 * A bare data holder whose three public fields are set and read directly.
 */
package yo.host.ui.weather.model;

/**
 * One row of a weather provider list: the provider id ("" for the default row), its title and an
 * optional subtitle.
 */
public class ProviderChoice {
	public String providerId;
	public String title;
	public String subtitle;
}
