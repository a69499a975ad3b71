package oracle.dbtools.dbapi;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.dbapi.datapump.DataPumpServlet;
import oracle.dbtools.dbapi.openservicebroker.OpenServiceBrokerServlet;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

/**
 * Registers the database API: the Data Pump and Open Service Broker servlets, the resource modules
 * they serve, and the JSON mapper that reads their requests.
 */
@Provides
public class DBAPIModule implements DependencyInjectionModule {

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(new Class<?>[] {
            DataPumpServlet.class,
            OpenServiceBrokerServlet.class,
            ResourceModuleDelegates.class
        });
    }

    @Override
    public void configureApplicationScope(Services.Builder services) {
        services.set(ObjectMapper.class, new ObjectMapper());
    }
}
