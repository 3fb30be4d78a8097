package br.inf.gr.grtraccar40.Model.Report;

import br.inf.gr.grtraccar40.Model.Position;

/**
 * One point of the route report: a position of the device within the period.
 */
public class Route extends Position {
}
