// A plain stand-in for the Google Maps JavaScript API, which can't be had here. The map pages load it when the
// real script did not load (window.google missing). No map data: a canvas with a latitude/longitude grid in
// Web Mercator, the markers and an info window. It holds only the members that GMapsFX and the program's two
// map controllers (LocationDialogController, MapFieldController) call: google.load (the loader GMapsFX's page
// calls), google.maps.LatLng, LatLngBounds (extend, getCenter), Map (zoom, centre, fitBounds), Marker (map,
// position, title, draggable), InfoWindow (open), MapTypeId and event (addListener, trigger).
// A click on the canvas sends the map's "click" with its latLng, a click on a marker the marker's "click";
// a draggable marker is dragged and sends "dragend"; dragging the canvas pans, the wheel zooms.
var google = window.google || {};
google.load = function (module, version, options) {
    options.callback();
};
google.maps = (function () {
    var TILE = 256;

    function LatLng(lat, lng) {
        this.latValue = Number(lat);
        this.lngValue = (((Number(lng) + 180) % 360) + 360) % 360 - 180;
    }
    LatLng.prototype.lat = function () { return this.latValue; };
    LatLng.prototype.lng = function () { return this.lngValue; };

    function LatLngBounds() {
        this.sw = null;
        this.ne = null;
    }
    LatLngBounds.prototype.extend = function (p) {
        this.sw = new LatLng(Math.min(this.sw ? this.sw.lat() : 90, p.lat()), Math.min(this.sw ? this.sw.lng() : 180, p.lng()));
        this.ne = new LatLng(Math.max(this.ne ? this.ne.lat() : -90, p.lat()), Math.max(this.ne ? this.ne.lng() : -180, p.lng()));
        return this;
    };
    LatLngBounds.prototype.getCenter = function () {
        return new LatLng((this.sw.lat() + this.ne.lat()) / 2, (this.sw.lng() + this.ne.lng()) / 2);
    };

    var event = {
        addListener: function (target, name, handler) {
            var all = target.listeners || (target.listeners = {});
            (all[name] || (all[name] = [])).push(handler);
        },
        trigger: function (target, name, arg) {
            var handlers = target.listeners && target.listeners[name];
            if (handlers) handlers.slice().forEach(function (h) { h(arg); });
        }
    };

    // world pixel of a position at a zoom, and back
    function world(p, zoom) {
        var size = TILE * Math.pow(2, zoom);
        var sin = Math.min(Math.max(Math.sin(p.lat() * Math.PI / 180), -0.9999), 0.9999);
        return {x: (p.lng() + 180) / 360 * size, y: (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }
    function fromWorld(x, y, zoom) {
        var size = TILE * Math.pow(2, zoom);
        var n = Math.PI - 2 * Math.PI * y / size;
        return new LatLng(180 / Math.PI * Math.atan((Math.exp(n) - Math.exp(-n)) / 2), x / size * 360 - 180);
    }

    function Map(div, options) {
        var map = this;
        options = options || {};
        this.center = options.center || new LatLng(0, 0);
        this.zoom = Math.round(options.zoom || 0);
        this.markers = [];
        this.info = null;
        this.canvas = document.createElement('canvas');
        this.canvas.style.display = 'block';
        div.appendChild(this.canvas);
        this.div = div;
        var down = null;
        this.canvas.addEventListener('mousedown', function (e) {
            down = {x: e.offsetX, y: e.offsetY, marker: map.markerAt(e.offsetX, e.offsetY), center: world(map.center, map.zoom), moved: false};
        });
        this.canvas.addEventListener('mousemove', function (e) {
            if (!down) return;
            var dx = e.offsetX - down.x, dy = e.offsetY - down.y;
            if (!down.moved && Math.abs(dx) + Math.abs(dy) < 4) return;
            down.moved = true;
            if (down.marker && down.marker.draggable) {
                down.marker.position = map.toLatLng(e.offsetX, e.offsetY);
            } else {
                map.center = fromWorld(down.center.x - dx, down.center.y - dy, map.zoom);
            }
            map.draw();
        });
        this.canvas.addEventListener('mouseup', function (e) {
            if (!down) return;
            var d = down;
            down = null;
            if (!d.moved) {
                if (d.marker) event.trigger(d.marker, 'click', {latLng: d.marker.position});
                else event.trigger(map, 'click', {latLng: map.toLatLng(e.offsetX, e.offsetY)});
            } else if (d.marker && d.marker.draggable) {
                event.trigger(d.marker, 'dragend', {latLng: d.marker.position});
            } else {
                event.trigger(map, 'center_changed');
            }
        });
        this.canvas.addEventListener('wheel', function (e) {
            e.preventDefault();
            map.setZoom(map.zoom + (e.deltaY < 0 ? 1 : -1));
        });
        event.addListener(this, 'resize', function () { map.draw(); });
        window.addEventListener('resize', function () { map.draw(); });
        this.draw();
    }
    Map.prototype.getZoom = function () { return this.zoom; };
    Map.prototype.setZoom = function (zoom) {
        this.zoom = Math.max(0, Math.min(21, Math.round(zoom)));
        this.draw();
        event.trigger(this, 'zoom_changed');
    };
    Map.prototype.getCenter = function () { return this.center; };
    Map.prototype.setCenter = function (p) {
        this.center = p;
        this.draw();
        event.trigger(this, 'center_changed');
    };
    Map.prototype.fitBounds = function (bounds) {
        if (!bounds.sw) return;
        var zoom = 21;
        while (zoom > 0) {
            var a = world(bounds.sw, zoom), b = world(bounds.ne, zoom);
            if (b.x - a.x <= this.canvas.width - 40 && a.y - b.y <= this.canvas.height - 40) break;
            zoom--;
        }
        this.setZoom(zoom);
        this.setCenter(bounds.getCenter());
    };
    // screen point of a position, the world copy nearest the centre
    Map.prototype.toPoint = function (p) {
        var c = world(this.center, this.zoom), w = world(p, this.zoom), size = TILE * Math.pow(2, this.zoom);
        var dx = w.x - c.x;
        dx -= Math.round(dx / size) * size;
        return {x: this.canvas.width / 2 + dx, y: this.canvas.height / 2 + w.y - c.y};
    };
    Map.prototype.toLatLng = function (x, y) {
        var c = world(this.center, this.zoom);
        return fromWorld(c.x + x - this.canvas.width / 2, c.y + y - this.canvas.height / 2, this.zoom);
    };
    Map.prototype.markerAt = function (x, y) {
        for (var i = this.markers.length - 1; i >= 0; i--) {
            var p = this.toPoint(this.markers[i].position);
            if (Math.abs(x - p.x) <= 9 && y >= p.y - 26 && y <= p.y + 2) return this.markers[i];
        }
        return null;
    };
    Map.prototype.draw = function () {
        var canvas = this.canvas, g = canvas.getContext('2d');
        canvas.width = this.div.clientWidth;
        canvas.height = this.div.clientHeight;
        g.fillStyle = '#e9eef0';
        g.fillRect(0, 0, canvas.width, canvas.height);
        // grid: the finest step that keeps its lines at least 80 px apart
        var degreesPerPixel = 360 / (TILE * Math.pow(2, this.zoom)), steps = [30, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001];
        var step = steps[0];
        steps.forEach(function (s) { if (s / degreesPerPixel >= 80) step = s; });
        var tl = this.toLatLng(0, 0), br = this.toLatLng(canvas.width, canvas.height);
        g.font = '10px sans-serif';
        g.lineWidth = 1;
        var west = this.center.lng() - canvas.width / 2 * degreesPerPixel, east = this.center.lng() + canvas.width / 2 * degreesPerPixel;
        for (var lng = Math.ceil(west / step) * step; lng <= east; lng += step) {
            var x = Math.round(this.toPoint(new LatLng(0, lng)).x) + 0.5;
            g.strokeStyle = Math.abs(lng) < 1e-9 ? '#8aa0aa' : '#c8d3d8';
            g.beginPath(); g.moveTo(x, 0); g.lineTo(x, canvas.height); g.stroke();
            g.fillStyle = '#6b7f88';
            g.fillText(+new LatLng(0, lng).lng().toFixed(4) + '\u00b0', x + 2, canvas.height - 4);
        }
        for (var lat = Math.ceil(br.lat() / step) * step; lat <= tl.lat(); lat += step) {
            var y = Math.round(this.toPoint(new LatLng(lat, this.center.lng())).y) + 0.5;
            g.strokeStyle = Math.abs(lat) < 1e-9 ? '#8aa0aa' : '#c8d3d8';
            g.beginPath(); g.moveTo(0, y); g.lineTo(canvas.width, y); g.stroke();
            g.fillStyle = '#6b7f88';
            g.fillText(+lat.toFixed(4) + '\u00b0', 2, y - 2);
        }
        var map = this;
        this.markers.forEach(function (m) {
            var p = map.toPoint(m.position);
            g.fillStyle = '#d33';
            g.strokeStyle = '#7a1010';
            g.beginPath(); g.moveTo(p.x, p.y); g.lineTo(p.x - 7, p.y - 14); g.arc(p.x, p.y - 17, 8, Math.PI * 0.8, Math.PI * 0.2); g.closePath();
            g.fill(); g.stroke();
            if (m.title) { g.fillStyle = '#333'; g.fillText(m.title, p.x + 10, p.y - 14); }
        });
        if (this.info && this.info.anchor && this.info.content) {
            var p = this.toPoint(this.info.anchor.position), w = g.measureText(this.info.content).width + 12;
            g.fillStyle = '#fff'; g.strokeStyle = '#999';
            g.fillRect(p.x - w / 2, p.y - 52, w, 20); g.strokeRect(p.x - w / 2, p.y - 52, w, 20);
            g.fillStyle = '#222'; g.fillText(this.info.content, p.x - w / 2 + 6, p.y - 38);
        }
        g.fillStyle = 'rgba(255,255,255,0.8)';
        g.fillRect(0, 0, canvas.width, 16);
        g.fillStyle = '#333';
        g.fillText('Map stand-in (no map data)  centre ' + this.center.lat().toFixed(5) + ', ' + this.center.lng().toFixed(5) + '  zoom ' + this.zoom, 4, 11);
    };

    function Marker(options) {
        this.position = options.position;
        this.title = options.title;
        this.draggable = !!options.draggable;
        this.map = null;
    }
    Marker.prototype.setMap = function (map) {
        if (this.map) this.map.markers.splice(this.map.markers.indexOf(this), 1);
        this.map = map;
        if (map) map.markers.push(this);
        if (map) map.draw();
    };
    Marker.prototype.getPosition = function () { return this.position; };
    Marker.prototype.getTitle = function () { return this.title; };
    Marker.prototype.setTitle = function (title) {
        this.title = title;
        if (this.map) this.map.draw();
    };

    function InfoWindow(options) {
        this.content = options && options.content;
    }
    InfoWindow.prototype.open = function (map, anchor) {
        this.anchor = anchor;
        map.info = this;
        map.draw();
    };

    return {
        LatLng: LatLng, LatLngBounds: LatLngBounds, Map: Map, Marker: Marker, InfoWindow: InfoWindow, event: event,
        MapTypeId: {ROADMAP: 'roadmap', SATELLITE: 'satellite', HYBRID: 'hybrid', TERRAIN: 'terrain'}
    };
})();
