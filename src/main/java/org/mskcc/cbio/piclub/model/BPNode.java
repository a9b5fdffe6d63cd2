package org.mskcc.cbio.piclub.model;

/**
 * A node of the path feature selector, named by its label: the source and target that
 * run_feature_selector() is given.
 */
public class BPNode {
  /**
   * The label is kept as given, with no check for null or empty.
   */
  String label;

  public BPNode(String label) {
    this.label = label;
  }
}
