/*
 * Interface declaring one no-argument, void method, foo, that each implementing class must define.
 */
package de.evlator.util;

public interface IFloatingActivity
{
    void foo();
}
