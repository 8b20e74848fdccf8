/* Stand-in for the platform's PDF collation library: the options of a merge (the default, or one given as text in
   a post-processing plug-in's options). The stand-in merge has no options to apply, so the text is not read. */
package com.torvevia.publishing.pdfcollation;

public class MergeOption
{
    public MergeOption()
    {
    }

    public MergeOption(String serialization)
    {
    }
}
