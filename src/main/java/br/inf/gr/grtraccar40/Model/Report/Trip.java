package br.inf.gr.grtraccar40.Model.Report;

/**
 * A trip of the trips report. ReportRouteActivity keeps a list of them; nothing fetches trips.
 */
public class Trip {
}
