package listeners;

import com.pelrera.dortenex.models.SantanderCycle;

/** A route to a cycle dock was asked for. */
public interface RouteListener {
    void onRouteRequested(SantanderCycle cycle);
}
