package de.melsanix.android.service;

parcelable WaypointCreationRequest;
