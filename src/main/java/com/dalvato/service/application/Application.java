package com.dalvato.service.application;

import android.net.Uri;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * The uri of the application table served by {@link ApplicationProvider}.
 */
public final class Application
{
	public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(ApplicationProvider.PROVIDER_ID, "application");
}
