package de.bravirel.agmasdk.android
