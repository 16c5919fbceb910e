// Stand-in for Paper's org.bukkit.plugin.ServicesManager (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
