// Stand-in for the host server's AbstractContext, handed by a provider to its connections.
package com.ralvotra.osiris3.core;

public abstract class AbstractContext {
}
