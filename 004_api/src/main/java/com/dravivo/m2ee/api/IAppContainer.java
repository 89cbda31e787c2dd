package com.dravivo.m2ee.api;

/**
 * The container that the runtime runs in.
 */
public interface IAppContainer
{
}
