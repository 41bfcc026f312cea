/*
 * An empty class with no members; nothing in it runs.
 */
package chiu.hyatt.diningofferstw.ui;

public class PostImageHolderView
{
}
