/*
 * Contract for one piece of a multipart body: it writes itself using a Boundary and reports its
 * byte length for that same Boundary.
 */
package com.fendelix.streams.thirdparty.mimeMultiPart;

import java.io.IOException;
import java.io.OutputStream;

public interface Part
{
	public void writeTo(OutputStream pOut, Boundary pBoundary) throws IOException;
	
	public long getContentLength(Boundary pBoundary);
}
