package config;

/**
 * Handed to AppConfig by the business and kept there; the network module reads nothing from it.
 */
public interface RetrofitConfig {
}
