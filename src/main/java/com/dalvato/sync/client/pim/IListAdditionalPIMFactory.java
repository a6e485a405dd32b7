package com.dalvato.sync.client.pim;

/**
 * Builds the additional PIMs a connector uses, from the configuration.
 */
public interface IListAdditionalPIMFactory {

	ListIAdditionalPIM newListIAdditionalPIM();
}
