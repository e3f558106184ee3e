package com.ixlerel.dev291430.app640530;

/**
 * What a screen holds of the audio cache: AudioCacheService implements it. The screens only keep
 * a field of this type, so it declares no members.
 */
public interface AudioCacheController
{
}
