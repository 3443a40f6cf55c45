// Stand-in for the PlayHaven SDK's purchase: an item a content unit offers for sale. Content units
// here offer none, so it carries nothing.
package com.playhaven.src.publishersdk.content;

public class PHPurchase
{
}
